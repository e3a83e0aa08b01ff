package com.norvaro.pica.app.im.provider;

/**
 * Declares no members; any code that refers to it gets only the default constructor.
 */
public class ImpsDatabaseHelper{

}
