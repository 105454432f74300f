/*
 * Holds a point read from server JSON: a type string and its coordinate numbers.
 */
package com.jalvivia.yards.data;

import java.util.List;

class ApiPoint {
    String type;
    List<Double> coordinates;
}
