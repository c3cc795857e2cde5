package br.com.tallevel.somaseg.model;

public class Usuario {
    public int numero;
    public String nome;
    /** -1 when the user belongs to no partition. */
    public int numeroParticao;
    public String nomeParticao;
}
