/*
 * Declares an empty public class with no members or behaviour.
 */
package com.solroza.gate2026;

public final class GateValidator$$ExternalSyntheticBackport0 {}
