package br.com.obroro.nomad.mip.request;

/**
 * Base request: the type set by each subclass (0 register, 1 call, 2 action, 3 call info) and the
 * user it is sent for.
 */
public class MipRequestData {

    protected int requestType;
    protected String user;

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }
}
