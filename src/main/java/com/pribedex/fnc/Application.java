/*
 * A contract with two methods: execute, which takes a Session, and abort, which takes no
 * arguments.
 */
package com.pribedex.fnc;

import com.pribedex.session.Session;

public interface Application
{
  public void execute(Session session);
  
  public void abort();
}
