/*
 * Response type for lecture(); no response fields are read from it.
 */
package kr.calbeza.aiplayer.seed.api;

public class Recture {
}
