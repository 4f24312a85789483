/*
 * Stand-in for the OC4J client's initial context factory: its context resolves rmi: names
 * through the JDK's RMI registry naming.
 */
package com.evermind.server;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;
import javax.naming.spi.NamingManager;

public class ApplicationClientInitialContextFactory implements InitialContextFactory
{
  public Context getInitialContext(Hashtable<?, ?> environment) throws NamingException
  {
    return NamingManager.getURLContext("rmi", environment);
  }
}
