/*
 * Implemented by views that give access to the PXImageView showing their background image.
 */
package com.ixletec.protostyle.view;

public interface ProtostyleImageView {

    public PXImageView getBackgroundImageView();
}
