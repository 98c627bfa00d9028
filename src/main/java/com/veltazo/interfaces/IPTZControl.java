/*
 * Empty interface with no methods, so implementing it requires nothing.
 */
package com.veltazo.interfaces;

public interface IPTZControl {

}
