/*
 * Empty class with no fields or methods; instances carry no data.
 */
package com.selrodor.live.model.payload;

public class JsonPayload {
}
