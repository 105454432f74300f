/*
 * One page of houses from the server: a count, an offset and the results.
 */
package com.jalvivia.yards.data;

import java.util.List;

public class ApiHouseResult {
    int count;
    int offset;

    List<ApiHouse> results;
}
