package com.ixletec.ixletec.player;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixletec.ixletec.R;
import com.ixletec.ixletec.player.model.ItemType;
import com.ixletec.ixletec.player.model.ProjectItem;
import com.ixletec.ixletec.player.model.PrototypeItem;
import com.ixletec.ixletec.player.model.SharedItem;
import com.ixletec.protostyle.session.AdHocSession;
import com.ixletec.protostyle.session.FileSession;
import com.ixletec.protostyle.session.Session;
import com.ixletec.protostyle.session.SessionManager;
import com.ixletec.protostyle.util.IOUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One tab of TabsActivity: the projects (a tap shows the project's prototypes), the prototypes or
 * the shared items of the signed-in session. They come from one JSON listing on the session's
 * host, {@link #LISTING_PATH}: {"projects": [project], "prototypes": [prototype], "shared": [shared]}
 * where a prototype is {"id", "name", "folder", "xml" (markup path), "date", "size"}, a project is
 * {"id", "name", "date", "size", "starred", "prototypes": [prototype]} and a shared item is
 * {"name", "key", "timestamp" (ms), "passwordProtected"}.
 */
public class ItemListFragment extends Fragment implements TabFragment, BackHandler,
        AdapterView.OnItemClickListener {

    public static final String LISTING_PATH = "/api/items";
    public static final int PROJECTS = 0, PROTOTYPES = 1, SHARED = 2;
    private static final String[] KEYS = {"projects", "prototypes", "shared"};
    private static final String KEY_KIND = "kind", KEY_ITEMS = "items", KEY_PROJECT = "project";

    private int kind;
    /** The listed items; null until loaded. */
    private ArrayList<Parcelable> items;
    /** The project whose prototypes the projects tab shows, or null. */
    private ProjectItem project;
    private CharSequence error;
    private LoadItemsTask task;
    private ListView listView;
    private TextView emptyText;

    public static ItemListFragment newInstance(int kind) {
        ItemListFragment fragment = new ItemListFragment();
        Bundle arguments = new Bundle();
        arguments.putInt(KEY_KIND, kind);
        fragment.setArguments(arguments);
        fragment.kind = kind;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        kind = getArguments().getInt(KEY_KIND);
        View view = inflater.inflate(R.layout.tab_page, container, false);
        listView = (ListView) view.findViewById(R.id.item_list);
        emptyText = (TextView) view.findViewById(R.id.empty_text);
        listView.setEmptyView(emptyText);
        listView.setOnItemClickListener(this);
        showItems();
        if (items == null) {
            load();
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        listView = null;
        emptyText = null;
        super.onDestroyView();
    }

    public Bundle saveState() {
        Bundle state = new Bundle();
        if (items != null) {
            state.putParcelableArrayList(KEY_ITEMS, items);
        }
        state.putParcelable(KEY_PROJECT, project);
        return state;
    }

    public void restoreState(Bundle state) {
        ArrayList<Parcelable> restored = state.getParcelableArrayList(KEY_ITEMS);
        if (restored != null) {
            items = restored;
            error = null;
        }
        project = state.getParcelable(KEY_PROJECT);
        showItems();
    }

    private void load() {
        if (task == null) {
            error = null;
            task = new LoadItemsTask(this);
            task.execute();
        }
    }

    private void showItems() {
        if (listView == null) {
            return;
        }
        List<?> shown = project != null ? project.children : items;
        emptyText.setText(error != null ? error : getString(items == null ? R.string.tab_loading : R.string.tab_empty));
        listView.setAdapter(new ItemAdapter(getActivity(), shown != null ? shown : new ArrayList<Object>()));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object item = parent.getItemAtPosition(position);
        if (item instanceof ProjectItem) {
            project = (ProjectItem) item;
            showItems();
        } else if (item instanceof PrototypeItem) {
            PrototypeItem prototype = (PrototypeItem) item;
            String uri = prototype.xmlPath;
            if (prototype.isSaved()) {
                SessionManager.pushSession(new FileSession(prototype.getLocalFile()), true);
                uri = Uri.fromFile(prototype.getLocalFile()).toString();
            }
            startActivity(new Intent(getActivity(), ProtostyleActivity.class)
                    .putExtra(ProtostyleActivity.uriExtra, uri)
                    .putExtra(ProtostyleActivity.nameExtra, prototype.getName()));
        } else if (item instanceof SharedItem) {
            // A share opens as its link does: ixletec://share/<key>, where the key's first letter
            // names the host (x: the signed-in server, p: production).
            Uri link = Uri.parse(AdHocSession.SCHEME + "://" + AdHocSession.HOST + "/" + ((SharedItem) item).key);
            startActivity(new Intent(Intent.ACTION_VIEW, link, getActivity(), MainActivity.class));
        }
    }

    @Override
    public boolean handleBack() {
        if (project != null) {
            project = null;
            showItems();
            return true;
        }
        return false;
    }

    @Override
    public void onTabClicked(boolean reselected) {
        // Tapping the current tab again goes back to the top of its page.
        if (reselected) {
            project = null;
            showItems();
        }
    }

    @Override
    public void onItemEvent(String action, PrototypeItem item) {
        if (TabsActivity.ACTION_REFRESH_ITEMS.equals(action)) {
            load();
            return;
        }
        List<? super PrototypeItem> list = null;
        if (item instanceof ProjectItem) {
            list = kind == PROJECTS ? items : null;
        } else if (item != null && kind == PROTOTYPES) {
            list = items;
        } else if (item != null && kind == PROJECTS && items != null) {
            for (Parcelable p : items) {
                if (((ProjectItem) p).id.equals(item.folder)) {
                    list = ((ProjectItem) p).children;
                }
            }
        }
        if (list == null) {
            return;
        }
        int index = list.indexOf(item);
        if (TabsActivity.ACTION_ITEM_ADDED.equals(action) && index < 0) {
            list.add(item);
        } else if (TabsActivity.ACTION_ITEM_UPDATED.equals(action) && index >= 0) {
            list.set(index, item);
        } else if (TabsActivity.ACTION_ITEM_DELETED.equals(action) && index >= 0) {
            list.remove(index);
        }
        showItems();
    }

    /** Reads this tab's part of the listing from the signed-in session's host. */
    static ArrayList<Parcelable> readItems(int kind) throws Exception {
        Session session = SessionManager.getAuthenticatedSession();
        if (session == null) {
            throw new IllegalStateException("Not signed in");
        }
        URL url = new URL(session.getURIScheme() + "://" + session.getHost() + LISTING_PATH);
        JSONObject listing = new JSONObject(IOUtil.read(session.getInputStream(url)));
        JSONArray array = listing.optJSONArray(KEYS[kind]);
        ArrayList<Parcelable> result = new ArrayList<Parcelable>();
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            if (kind == SHARED) {
                result.add(new SharedItem(o.optString("name"), o.getString("key"), o.optLong("timestamp"),
                        o.optBoolean("passwordProtected")));
            } else if (kind == PROJECTS) {
                ProjectItem project = new ProjectItem(ItemType.USER, o.optString("name"), o.getString("id"),
                        o.optString("date", null), o.optLong("size"), o.optBoolean("starred"));
                JSONArray children = o.optJSONArray("prototypes");
                for (int j = 0; children != null && j < children.length(); j++) {
                    project.addChild(readPrototype(url, children.getJSONObject(j)));
                }
                IxletecApplication.getInstance().nameIndex.put(project.id, project.getName());
                result.add(project);
            } else {
                result.add(readPrototype(url, o));
            }
        }
        if (kind == SHARED) {
            Collections.sort((List) result);
        }
        return result;
    }

    private static PrototypeItem readPrototype(URL listing, JSONObject o) throws Exception {
        return new PrototypeItem(ItemType.USER, o.getString("id"), o.optString("name"), o.optString("folder"),
                null, new URL(listing, o.getString("xml")).toString(), o.optString("date", null), o.optLong("size"));
    }

    /** Loads a tab's items off the main thread and shows them, or the error. */
    private static class LoadItemsTask extends AsyncTask<Void, Void, Object> {

        private final ItemListFragment fragment;

        LoadItemsTask(ItemListFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        protected Object doInBackground(Void... params) {
            try {
                return readItems(fragment.kind);
            } catch (Exception e) {
                return e;
            }
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void onPostExecute(Object result) {
            fragment.task = null;
            if (result instanceof Exception) {
                Context context = fragment.getActivity();
                fragment.error = context == null ? null
                        : context.getString(R.string.tab_load_error, ((Exception) result).getMessage());
            } else {
                fragment.items = (ArrayList<Parcelable>) result;
            }
            fragment.showItems();
        }
    }

    /** Rows of two lines: the item's name, then its project, child count or share date. */
    private static class ItemAdapter extends ArrayAdapter<Object> {

        ItemAdapter(Context context, List<?> items) {
            super(context, android.R.layout.simple_list_item_2, android.R.id.text1, new ArrayList<Object>(items));
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = super.getView(position, convertView, parent);
            Object item = getItem(position);
            CharSequence title, detail;
            if (item instanceof SharedItem) {
                title = ((SharedItem) item).name;
                detail = ((SharedItem) item).getFormattedDate();
            } else if (item instanceof ProjectItem) {
                title = ((ProjectItem) item).getName();
                detail = getContext().getString(R.string.tab_prototype_count, ((ProjectItem) item).getChildCount());
            } else {
                title = ((PrototypeItem) item).getName();
                detail = ((PrototypeItem) item).getDisplayName();
            }
            ((TextView) row.findViewById(android.R.id.text1)).setText(title);
            ((TextView) row.findViewById(android.R.id.text2)).setText(detail);
            return row;
        }
    }
}
