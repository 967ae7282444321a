/*
 * Runs the native app through App, adding no behaviour of its own.
 */
package com.elnerel.Slick;

import com.elnerel.App.App;

public class Slick extends App {

}
