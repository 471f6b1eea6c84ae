package de.selrivik.gateway_of_doom.entity;

/** Implemented by bosses that can re-evaluate their combat target. */
public interface BossCombatTarget { void reviewCombatTarget(); }
