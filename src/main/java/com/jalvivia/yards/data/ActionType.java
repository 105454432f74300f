/*
 * Three kinds of change, Add, Edit and Delete, carrying no extra data.
 */
package com.jalvivia.yards.data;

public enum ActionType {
    Add,
    Edit,
    Delete
}
