/*
 * Lifecycle steps of a debug attachment, from detached through debugged.
 */
package com.telbetix.jardis.jariko.dap.handler;

enum AttachedState {
    detached
    ,attached
    ,debugging
    ,debugged
}
