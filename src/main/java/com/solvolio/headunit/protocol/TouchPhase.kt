/*
 * Three touch phases, declared in DOWN, MOVE, UP order.
 */
package com.solvolio.headunit.protocol

enum class TouchPhase { DOWN, MOVE, UP }
