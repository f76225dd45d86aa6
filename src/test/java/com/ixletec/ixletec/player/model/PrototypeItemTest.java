/*
 * Checks, under Robolectric so that real Parcels work, the model rules the item screens depend on.
 * Project and shared items must survive a parcel round trip with their type, children and flags. A
 * display name missing before parcelling must be looked up afterwards from the application's name
 * index. Listing date strings either parse or give null, a saved file name must read back as an
 * equal item, and shared items must sort newest first.
 */
package com.ixletec.ixletec.player.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixletec.ixletec.player.IxletecApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules the tabs rest on: parcels, listing dates, saved file names, share order. */
@RunWith(RobolectricTestRunner.class)
public class PrototypeItemTest {

    /**
     * Writes the item with its class name into a pooled parcel and rewinds to position 0 so the
     * read starts at the written bytes. It then reads the item back with the model package's class
     * loader and recycles the parcel only after the copy exists.
     */
    private static <T extends Parcelable> T roundTrip(T item) {
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(item, 0);
        parcel.setDataPosition(0);
        T copy = parcel.readParcelable(PrototypeItem.class.getClassLoader());
        parcel.recycle();
        return copy;
    }

    @Test
    public void itemsCrossAParcelWithTheirTypeAndChildren() {
        ProjectItem project = new ProjectItem(ItemType.USER, "Shop", "shop", "2026-01-02T03:04:05.000Z", 0, true);
        // Two children are added so the copy must keep their order: index 1 below is the second
        // one added, "Cart".
        project.addChild(new PrototypeItem(ItemType.USER, "home", "Home", "shop", null, "https://h/shop/home.xml", null, 10));
        project.addChild(new PrototypeItem(ItemType.USER, "cart", "Cart", "shop", null, "https://h/shop/cart.xml", null, 20));
        ProjectItem copy = roundTrip(project);
        // Beyond equality, the next asserts read a child's name, its xmlPath and the starred flag
        // off the copy itself.
        assertEquals(project, copy);
        assertEquals("Cart", copy.children.get(1).getName());
        assertEquals("https://h/shop/cart.xml", copy.children.get(1).xmlPath);
        assertTrue(copy.starred);

        SharedItem shared = roundTrip(new SharedItem("Demo", "welcome", 1000, true));
        assertEquals(new SharedItem("Demo", "welcome", 1000, true), shared);
        assertEquals("Demo", shared.name);
    }

    @Test
    public void aDisplayNameNotYetLookedUpIsLookedUpAfterAParcel() {
        PrototypeItem copy = roundTrip(new PrototypeItem(ItemType.USER, "home", "Home", "shop-folder", null, null, null, 0));
        // The index entry is made only after the parcel was read, so the copy can return "Shop"
        // only by looking the folder up when getDisplayName is called.
        IxletecApplication.getInstance().nameIndex.put("shop-folder", "Shop");
        assertEquals("Shop", copy.getDisplayName());
    }

    @Test
    public void listingDatesParseAndOthersGiveNoDate() {
        PrototypeItem item = new PrototypeItem(ItemType.USER, "a", "A", "f", null, null, "2026-01-02T03:04:05.000Z", 0);
        // The expected millisecond count is the string's instant read as UTC, as its trailing Z
        // says, so a parse in the local zone would fail here.
        assertEquals(1767323045000L, item.getDate().getTime());
        // Text not in that timestamp form gives null rather than throwing.
        assertNull(new PrototypeItem(ItemType.USER, "a", "A", "f", null, null, "yesterday", 0).getDate());
    }

    @Test
    public void aSavedFileNameReadsBackAsTheItem() {
        PrototypeItem item = new PrototypeItem(ItemType.USER, "home2", "My home", "shop", null, null, null, 0);
        // fromFile gets a file named by getFileName, and the item read back must equal the
        // original, keep the name "My home" with its space, and report itself saved.
        PrototypeItem saved = PrototypeItem.fromFile(new File("/data/prototypes", item.getFileName()));
        assertEquals(item, saved);
        assertEquals("My home", saved.getName());
        assertTrue(saved.isSaved());
    }

    @Test
    public void sharedItemsSortNewestFirst() {
        List<SharedItem> items = new ArrayList<>(Arrays.asList(new SharedItem("old", "a", 1000, false),
                new SharedItem("new", "b", 3000, false), new SharedItem("mid", "c", 2000, false)));
        // Sorting is by the third constructor argument, largest first: 3000, 2000, 1000 puts "new"
        // at index 0 and "old" at index 2.
        Collections.sort(items);
        assertEquals("new", items.get(0).name);
        assertEquals("old", items.get(2).name);
    }
}
