/*
 * Empty error type that StandardResponse carries; it declares no fields or methods.
 */
package com.jalvivia.yards.dto.standard;

public class StandardError {
}
