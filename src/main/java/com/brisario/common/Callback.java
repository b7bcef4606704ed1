/*
 * Single-method callback interface that hands a result of type T to whoever receives it.
 */
package com.brisario.common;

public interface Callback<T> {
  void call(T result);
}
