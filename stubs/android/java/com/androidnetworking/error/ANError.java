/*
 * Stand-in for the Fast Android Networking library, which the package registry does not serve.
 * The failure handed to a request listener; getMessage() tells what went wrong.
 */
package com.androidnetworking.error;

public class ANError extends Exception {

    public ANError(String message) {
        super(message);
    }

    public ANError(Throwable cause) {
        super(cause.toString(), cause);
    }
}
