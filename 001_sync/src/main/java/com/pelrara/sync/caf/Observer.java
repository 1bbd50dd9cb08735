/*
 * Declares Observer as an empty public class with no fields, methods or explicit constructor.
 */
package com.pelrara.sync.caf;

public class Observer {

}
