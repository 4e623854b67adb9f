/*
 * Empty marker interface that places no requirements on its implementers.
 */
package com.melvinia.beacon.redux;

public interface ViewIntent {
}
