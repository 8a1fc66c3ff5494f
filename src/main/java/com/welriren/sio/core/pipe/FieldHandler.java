/*
 * Rewrites one field from its latest stored and incoming values into outputField.
 */
package com.welriren.sio.core.pipe;

public interface FieldHandler {
 
  String field();
  Object handle(Object origin, Object val) throws Exception;
  String outputField();
  String condition();
}
