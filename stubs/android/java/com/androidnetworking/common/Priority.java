/*
 * Stand-in for the Fast Android Networking library, which the package registry does not serve.
 * Only the priority this app asks for.
 */
package com.androidnetworking.common;

public enum Priority {
    HIGH
}
