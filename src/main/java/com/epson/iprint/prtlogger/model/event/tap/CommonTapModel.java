package com.epson.iprint.prtlogger.model.event.tap;

/**
 * Define common parameter for event `tap`
 */
public interface CommonTapModel {

}
