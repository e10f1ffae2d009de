import lbg.protocol.api.GridApplication;
import lbg.protocol.data.GridData;

/**
 * this demo application version outputs to stdout. It also returns a
 * fixed byte[] greeting as its result.
 */    
public class myapp implements GridApplication {

    /**
     * All parameters and inputs are ignored.
     */
    public void setParameters(Object[] params) {}
    
    public void setSupplier(String supplier) {}
    
    public void setPlaypen(String playpen) {}
    
    public void setInputData(GridData[] data) {}
    
    public void compute() { 
        System.out.println("data dumped to stdout is logged, will be returned");
    }    
    
    public byte[] getResult() {
        // The result is the same fixed text whether or not compute ran, and getBytes uses the
        // platform default charset.
        return "Hello, P2P Grid !".getBytes();
    }
    
    /**
     * compute-only main dummy
     */
    public static void main(String av[]) {
        System.out.println("myapp.main()");
        myapp app = new myapp();
        app.compute();
    }
}
