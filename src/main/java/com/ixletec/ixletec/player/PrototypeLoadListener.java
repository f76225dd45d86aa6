package com.ixletec.ixletec.player;

import com.ixletec.protostyle.element.ProtostyleRootElement;

/**
 * Events of the prototype being played: it was loaded, the studio sent a message, or the studio
 * closed it.
 */
public interface PrototypeLoadListener {

    void onPrototypeLoaded(ProtostyleRootElement root);

    void onMessage(String msg);

    void close();
}
