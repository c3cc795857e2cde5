/*
 * Groups the zones of one partition under its name and number, starting from an empty zone list.
 */
package br.com.tallevel.somaseg.model;

import java.util.ArrayList;

public class ParticaoZona {

    public String nomeParticao;

    public int numeroParticao;

    public ArrayList<Zona> zonas;

    public ParticaoZona(){
        this.nomeParticao = "";
        this.numeroParticao = 0;
        this.zonas = new ArrayList<Zona>();
    }
}
