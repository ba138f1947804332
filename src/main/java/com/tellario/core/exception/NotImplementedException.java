package com.tellario.core.exception;

/**
 * Thrown by operations that are declared but not implemented yet.
 */
public class NotImplementedException extends RuntimeException {
}
