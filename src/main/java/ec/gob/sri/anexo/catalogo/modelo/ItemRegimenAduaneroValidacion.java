package ec.gob.sri.anexo.catalogo.modelo;

/**
 * Regimen aduanero, con su tipo (EXPORTACION, IMPORTACION ...).
 */
public class ItemRegimenAduaneroValidacion {

    private final String tipoRegimen;

    public ItemRegimenAduaneroValidacion(String tipoRegimen) {
        this.tipoRegimen = tipoRegimen;
    }

    public String getTipoRegimen() {
        return tipoRegimen;
    }
}
