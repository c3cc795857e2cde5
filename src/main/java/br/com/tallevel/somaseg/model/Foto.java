/*
 * Holds one photo's address and its date-time, both kept as plain strings.
 */
package br.com.tallevel.somaseg.model;

public class Foto {
    public String url;
    public String dataHora;
}
