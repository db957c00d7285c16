package com.bririvel.xyz

/**
 * Posted on EventBus when the saved remotes change, so "my devices" reloads them.
 */
class RefreshEvent
