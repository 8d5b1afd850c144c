package com.velnenor.enterprise2;

/**
 * This class is responsible for data that can be used for inventory reporting.
 */
public class Inventory {
}
