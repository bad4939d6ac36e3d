/*
 * Holds one user's profile fields as an immutable value with structural equality.
 */
package com.bratetra.native_util

data class VertuUser(val avatar: String, val cc: Int, val gender: Int, val id: String, val mobile: String, val name: String)
