/*
 * Runs MainActivity's behavior unchanged under a separate activity class.
 */
package com.ixletec.ixletec.player;

public class TvActivity extends MainActivity {
}
