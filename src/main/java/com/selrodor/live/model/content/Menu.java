/*
 * Empty class with no fields or methods, so instances hold no data.
 */
package com.selrodor.live.model.content;

public class Menu {
}
