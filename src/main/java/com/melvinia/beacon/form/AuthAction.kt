/*
 * A single intent: log in with the given email address.
 */
package com.melvinia.beacon.form

import com.melvinia.beacon.redux.ViewIntent

internal sealed class AuthAction : ViewIntent {

  data class Login(val email: String) : AuthAction()
}
