package com.selrodor.live.model.stub;

/**
 * Has no fields or methods and carries no state at all.
 */
public class StubModel {
}
