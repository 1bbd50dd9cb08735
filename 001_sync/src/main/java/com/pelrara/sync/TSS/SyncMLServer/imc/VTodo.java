package com.pelrara.sync.TSS.SyncMLServer.imc;

public class VTodo extends VCalEntity
{
  /**
   * Constructs a VTodo that is a child of the given vCal.  Once the object
   * is created, the caller is responsible for adding properties to the entity.
   *
   * @param vcal The vCal to which this VTodo belongs
   */
  public VTodo(VCal vcal)
  {
    // The name "VTODO" is written in the BEGIN/END lines and matched when the entity is parsed.
    super(vcal, "VTODO");
  }
}
