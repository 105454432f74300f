/*
 * Declares an empty public class that holds no state or behaviour.
 */
package com.jalvivia.yards.data;

public class FakeLocationProvider {
}
