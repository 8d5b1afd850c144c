package com.velnenor.exchange.adapter;

/**
 * Declares no members.
 */
public interface Wbxml {
}
