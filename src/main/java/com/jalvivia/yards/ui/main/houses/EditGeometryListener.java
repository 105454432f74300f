/*
 * Single callback receiving the Geometry passed to onConfirmEditGeometry.
 */
package com.jalvivia.yards.ui.main.houses;

import com.jalvivia.yards.data.Geometry;

public interface EditGeometryListener
{
    void onConfirmEditGeometry(Geometry geometry);
}
