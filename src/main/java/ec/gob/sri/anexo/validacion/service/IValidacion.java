package ec.gob.sri.anexo.validacion.service;

import ec.gob.sri.anexo.exceptions.ExcepcionErroresExcedidos;

/**
 * Contrato de una validacion del anexo. Los argumentos se leen con ArgumentosValidacion.
 */
public interface IValidacion {

    void validar(Object... args) throws ExcepcionErroresExcedidos;
}
