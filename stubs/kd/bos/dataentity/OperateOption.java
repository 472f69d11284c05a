// Stand-in for the platform's OperateOption: no options are read here.
package kd.bos.dataentity;

public class OperateOption
{
}
