// Stand-in for Google Play services' Plus Person (not served as a jar): a profile and its image.
package com.google.android.gms.plus.model.people;

public interface Person {

    Image getImage();

    interface Image {
        String getUrl();
    }
}
