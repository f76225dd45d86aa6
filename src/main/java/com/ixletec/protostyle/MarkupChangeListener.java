/*
 * Callback receiving changed markup, or an error raised while handling markup.
 */
package com.ixletec.protostyle;

public interface MarkupChangeListener {
    void onMarkupChange(String markup);

    void onMarkupError(Throwable throwable, String markup);
}
