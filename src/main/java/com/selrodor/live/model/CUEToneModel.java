package com.selrodor.live.model;

// Model attached to a CUETone
public interface CUEToneModel {
}
