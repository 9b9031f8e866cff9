/*
 * Stand-in for MPAndroidChart's Description (the library is not served by any reachable
 * registry). The project only switches it off, and it carries no text, so nothing is drawn.
 */
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
}
