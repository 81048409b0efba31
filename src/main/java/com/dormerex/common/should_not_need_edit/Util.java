package com.dormerex.common.should_not_need_edit;

/**
 * Exposes com.dormerex.standalone.Util in this package with nothing added.
 */
public class Util extends com.dormerex.standalone.Util {

}
