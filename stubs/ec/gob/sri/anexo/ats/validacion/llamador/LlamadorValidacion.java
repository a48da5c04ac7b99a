/*
 * Stand-in for the module's two callers, which are not rebuilt here: the desktop program (DIMM
 * origin), which hands in the annex XML file and a JDBC connection, and the EJB container (CORE
 * origin), which injects the beans and the DataSource and passes the id of an uploaded annex. Both
 * use an H2 in-memory database loaded with the shipped catalog script.
 * Use: dimm FILE.xml | core FILE.xml
 */
package ec.gob.sri.anexo.ats.validacion.llamador;

import ec.gob.sri.anexo.ats.validacion.ValidacionAnexoAts;
import ec.gob.sri.anexo.ats.validacion.ValidacionDuplicadosAts;
import ec.gob.sri.anexo.ats.validacion.duplicados.contenido.ProveedorMensajesCompras;
import ec.gob.sri.anexo.ats.validacion.duplicados.contenido.ProveedorMensajesComprobantesAnulados;
import ec.gob.sri.anexo.ats.validacion.duplicados.contenido.ProveedorMensajesExportaciones;
import ec.gob.sri.anexo.ats.validacion.duplicados.contenido.ProveedorMensajesFideicomisos;
import ec.gob.sri.anexo.ats.validacion.duplicados.contenido.ProveedorMensajesRecaps;
import ec.gob.sri.anexo.ats.validacion.duplicados.contenido.ProveedorMensajesRendimientos;
import ec.gob.sri.anexo.ats.validacion.duplicados.contenido.ProveedorMensajesVentas;
import ec.gob.sri.anexo.ats.validacion.duplicados.contenido.ProveedorMensajesVentasEstablecimiento;
import ec.gob.sri.anexo.ats.validacion.duplicados.impl.ProcesadorDuplicadosImpl;
import ec.gob.sri.anexo.ats.validacion.util.OrigenValidacion;
import ec.gob.sri.anexo.exceptions.ExcepcionErroresExcedidos;
import ec.gob.sri.anexo.validacion.modelo.ContextoErrores;
import ec.gob.sri.anexo.validacion.modelo.ErrorDetalleAnexoValidacion;
import ec.gob.sri.anexo.validacion.modelo.ErrorValidacion;
import ec.gob.sri.anexo.validacion.modelo.WarningValidacion;
import ec.gob.sri.anexo.validacion.service.IValidacion;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.annotation.Resource;
import javax.ejb.EJB;
import javax.sql.DataSource;

import org.h2.jdbcx.JdbcDataSource;
import org.jboss.ejb3.annotation.LocalBinding;

public final class LlamadorValidacion {

    private static final long ID_ANEXO = 1L;
    private static final int MAXIMO_ERRORES = 1000;

    private LlamadorValidacion() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2 || !Arrays.asList("dimm", "core").contains(args[0])) {
            System.err.println("Uso: dimm ARCHIVO.xml | core ARCHIVO.xml");
            System.exit(2);
        }
        File archivo = new File(args[1]);
        DataSource dataSource = crearBase("anexo");
        boolean correcto;
        if ("dimm".equals(args[0])) {
            try (Connection conexion = dataSource.getConnection()) {
                correcto = ejecutar("VALIDACION DEL ANEXO", new ValidacionAnexoAts(), archivo, archivo, conexion);
            }
            correcto &= ejecutar("VALIDACION DE DUPLICADOS",
                    new ValidacionDuplicadosAts(new FileInputStream(archivo), OrigenValidacion.DIMM), archivo);
        } else {
            guardarAnexo(dataSource, ID_ANEXO, archivo);
            Map<String, Object> beans = desplegar(dataSource);
            correcto = ejecutar("VALIDACION DEL ANEXO", (IValidacion) beans.get("ValidacionAnexoAts/local"), archivo);
            correcto &= ejecutar("VALIDACION DE DUPLICADOS",
                    (IValidacion) beans.get("ValidacionDuplicadosAts/local"), archivo);
        }
        if (!correcto) {
            System.exit(1);
        }
    }

    /**
     * The callers' database: an H2 in-memory database with the catalog script run in it.
     */
    public static DataSource crearBase(String nombre) throws SQLException {
        JdbcDataSource dataSource = new JdbcDataSource();
        dataSource.setURL("jdbc:h2:mem:" + nombre + ";DB_CLOSE_DELAY=-1");
        try (Connection conexion = dataSource.getConnection(); Statement sentencia = conexion.createStatement()) {
            sentencia.execute("RUNSCRIPT FROM 'classpath:/catalogos-ats.sql'");
        }
        return dataSource;
    }

    /**
     * The upload: stores the annex, zipped, under its id.
     */
    public static void guardarAnexo(DataSource dataSource, long id, File archivo) throws IOException, SQLException {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream salida = new ZipOutputStream(zip)) {
            salida.putNextEntry(new ZipEntry(archivo.getName()));
            Files.copy(archivo.toPath(), salida);
        }
        try (Connection conexion = dataSource.getConnection();
             PreparedStatement insercion = conexion.prepareStatement("INSERT INTO ANEXO_ARCHIVO (ID, ARCHIVO) VALUES (?, ?)")) {
            insercion.setLong(1, id);
            insercion.setBytes(2, zip.toByteArray());
            insercion.executeUpdate();
        }
    }

    /**
     * The container: creates the beans, binds each under its @LocalBinding name, and fills every
     * @EJB(mappedName) field with the bean bound under that name and every
     * @Resource(mappedName = "java:/RigDS") field with the DataSource.
     */
    public static Map<String, Object> desplegar(DataSource dataSource) throws IllegalAccessException {
        Map<String, Object> beans = new HashMap<>();
        for (Object bean : new Object[] {new ValidacionAnexoAts(), new ValidacionDuplicadosAts(),
                new ProcesadorDuplicadosImpl(), new ProveedorMensajesCompras(), new ProveedorMensajesVentas(),
                new ProveedorMensajesVentasEstablecimiento(), new ProveedorMensajesExportaciones(),
                new ProveedorMensajesRecaps(), new ProveedorMensajesFideicomisos(),
                new ProveedorMensajesComprobantesAnulados(), new ProveedorMensajesRendimientos()}) {
            // A bean class without @LocalBinding makes getAnnotation return null, so this line
            // throws a NullPointerException. A JBoss EJB container would instead bind such a bean
            // under a default name.
            beans.put(bean.getClass().getAnnotation(LocalBinding.class).jndiBinding(), bean);
        }
        for (Object bean : beans.values()) {
            // Unlike an EJB container, this injects only fields declared on the bean's own class,
            // never inherited fields or setters. An @EJB without mappedName looks up the empty
            // name and stays null instead of being resolved by type. Any other @Resource is left
            // unset, and no @PostConstruct method is called.
            for (Field campo : bean.getClass().getDeclaredFields()) {
                EJB ejb = campo.getAnnotation(EJB.class);
                Resource recurso = campo.getAnnotation(Resource.class);
                Object valor = ejb != null ? beans.get(ejb.mappedName())
                        : recurso != null && "java:/RigDS".equals(recurso.mappedName()) ? dataSource : null;
                if (valor != null) {
                    campo.setAccessible(true);
                    campo.set(bean, valor);
                }
            }
        }
        return beans;
    }

    /**
     * Runs one validation with a context of its own and prints what it reported.
     *
     * @return false when the run failed with an exception other than ExcepcionErroresExcedidos
     */
    private static boolean ejecutar(String titulo, IValidacion validacion, File archivo, Object... adicionales) {
        ContextoErrores contexto = new ContextoErrores(MAXIMO_ERRORES);
        Object[] argumentos = Arrays.copyOf(new Object[] {ID_ANEXO, archivo.getPath(), null, contexto, ID_ANEXO},
                5 + adicionales.length);
        System.arraycopy(adicionales, 0, argumentos, 5, adicionales.length);
        System.out.printf("%n===== %s =====%n", titulo);
        boolean correcto = true;
        String fin = null;
        try {
            validacion.validar(argumentos);
        } catch (ExcepcionErroresExcedidos e) {
            fin = "La validacion termino con ExcepcionErroresExcedidos: " + e.getMessage();
        } catch (RuntimeException e) {
            e.printStackTrace();
            fin = "La validacion fallo: " + e;
            correcto = false;
        }
        for (ErrorDetalleAnexoValidacion bloque : contexto.getListaErroresDetalle()) {
            System.out.println(bloque.getEncabezado());
            for (ErrorValidacion error : bloque.getListaErrores()) {
                System.out.println("\t" + error.getMensaje());
            }
        }
        if (!contexto.getListaWarningsAcumulados().isEmpty()) {
            System.out.printf("%n----- ADVERTENCIAS -----%n");
            for (WarningValidacion advertencia : contexto.getListaWarningsAcumulados()) {
                System.out.println(advertencia.getMensaje());
            }
        }
        if (fin == null) {
            fin = contexto.isHasErrors() ? "La validacion reporto errores." : "La validacion no reporto errores.";
        }
        System.out.printf("%n%s%n", fin);
        return correcto;
    }
}
