package com.alvovik.graph;

/** One connection from an output port of one node to another node. */
public record Wire(String from, String output, String to) {
}
