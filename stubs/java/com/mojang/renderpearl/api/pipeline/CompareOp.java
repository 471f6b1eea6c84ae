// Stand-in for Renderpearl's CompareOp: depth comparisons.
package com.mojang.renderpearl.api.pipeline;

public enum CompareOp { ALWAYS_PASS, LESS_THAN_OR_EQUAL }
