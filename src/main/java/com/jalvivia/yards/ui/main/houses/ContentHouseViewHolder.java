/*
 * Empty class with no fields, methods or behaviour of its own.
 */
package com.jalvivia.yards.ui.main.houses;

public class ContentHouseViewHolder
{
}
