// Stand-in for the maker's framework (com.ai.abc), which no registry serves: only what this module calls.
package com.ai.abc.exception;

public class BaseException extends RuntimeException {

    public BaseException(String message) {
        super(message);
    }
}
