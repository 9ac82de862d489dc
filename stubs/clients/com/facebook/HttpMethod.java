// Stand-in for the Facebook SDK's HttpMethod (its Graph host cannot be had here).
package com.facebook;

public enum HttpMethod {
    GET, POST, DELETE
}
