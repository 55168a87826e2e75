/*
 * A directed stop pair with the minimum transfer time between the two stops.
 */
package com.welrania.mistam.pt.transitSchedule;

import com.welrania.utils.data.Id;

public interface MinimalTransferTime {

  Id getFromStop();

  Id getToStop();

  double getTransferTime();
  
}
