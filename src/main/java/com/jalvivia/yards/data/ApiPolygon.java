/*
 * Holds a polygon from server JSON as rings of coordinate pairs; ApiYard reads only the first
 * ring.
 */
package com.jalvivia.yards.data;

import java.util.List;

class ApiPolygon {
    String type;
    List<List<List<Double>>> coordinates;
}
