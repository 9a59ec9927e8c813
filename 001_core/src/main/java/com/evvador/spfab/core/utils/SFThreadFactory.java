/*
 * Creates threads named spfab.<label>:<n>, where n counts from 1 per factory through an atomic
 * counter so concurrent calls never share a number, and gives each thread a shared handler that
 * logs uncaught exceptions.
 */
package com.evvador.spfab.core.utils;

import com.evvador.spfab.core.logging.SFLog;
import com.evvador.spfab.core.logging.SFLogFactory;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class SFThreadFactory implements ThreadFactory
{
  private final static SFLog LOG = SFLogFactory.getLog(SFThreadFactory.class);
  
  static final Thread.UncaughtExceptionHandler uncaughtExceptionHandler = new Thread.UncaughtExceptionHandler()
  {
    @Override
    public void uncaughtException(final Thread t, final Throwable e)
    {
      // Keep the message on a single log line
      String message = e.getMessage();
      if(message != null)
        message = message.replace("\n", "[lf]").replace("\r", "[cr]");

      // The throwable itself goes to the logger along with its simple class name.
      LOG.error(e, "Uncaught exception '{}': {}", e.getClass().getSimpleName(), message);
    }
  };

  private final String label;
  private final AtomicInteger threadNumber = new AtomicInteger(1);

  public SFThreadFactory(final String label)
  {
    this.label = label;
  }

  @Override
  public Thread newThread(final Runnable r)
  {
    final Thread thread = new Thread(r, "spfab." + label + ':' + threadNumber.getAndIncrement());
    thread.setUncaughtExceptionHandler(uncaughtExceptionHandler);
    return thread;
  }
}
