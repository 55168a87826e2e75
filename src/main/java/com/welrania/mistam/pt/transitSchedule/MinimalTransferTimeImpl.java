/*
 * Holds a from-stop id, a to-stop id and a transfer time in final fields set once by the
 * constructor.
 */
package com.welrania.mistam.pt.transitSchedule;

import com.welrania.utils.data.Id;

public class MinimalTransferTimeImpl implements MinimalTransferTime {

  private final Id fromStop;
  private final Id toStop;
  private final double transferTime;

  /**
   * There are no checks: null ids and any double, even negative or NaN, are stored as given.
   */
  public MinimalTransferTimeImpl(Id fromStop, Id toStop, double transferTime) {
    this.fromStop = fromStop;
    this.toStop = toStop;
    this.transferTime = transferTime;
  }

  @Override
  public Id getFromStop() {
    return fromStop;
  }

  @Override
  public Id getToStop() {
    return toStop;
  }

  @Override
  public double getTransferTime() {
    return transferTime;
  }

}
