package com.zenrenor.zhaoshifu.util;

/**
 * The requester of the backup dispatch (FgResultGr, FgEvaluateGr): the same calls, under the same
 * base URL setting.
 */
public class BackupHttpRequester extends HttpRequester {
}
