/*
 * Holds one zone's number, name, owning partition and status; anulada and violada count as yes
 * only when equal to 1, and selecionada stores the row's checkbox choice.
 */
package br.com.tallevel.somaseg.model;

public class Zona {

    public int id;

    public int numero;

    public String nome;

    public int anulada;

    public int violada;

    public String nomeParticao;

    public int numeroParticao;

    public boolean selecionada;

    public void Zona(){
        this.id = 0;
        this.numero = 0;
        this.nome = "";
        this.anulada = 0;
        this.violada = 0;
        this.nomeParticao = "";
        this.numeroParticao = 0;
        this.selecionada = false;
    }

}
