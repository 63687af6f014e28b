package com.quavenia.im.exception;

public class ResponseException extends JXException {
}
