/*
 * Names the two HTTP request methods a caller can choose between.
 */
package com.zenrelix.lib.rest;

public enum RequestMethod {
    GET,
    POST
}
